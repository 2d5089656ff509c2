// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) {
        this.complexType = complexType;
    }

    public Class<C> getComplexType() { return complexType; }
}
