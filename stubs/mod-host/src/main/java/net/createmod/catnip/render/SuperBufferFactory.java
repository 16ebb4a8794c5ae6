// Stand-in for Create's catnip buffer factory.
package net.createmod.catnip.render;

import net.minecraft.class_287;

public class SuperBufferFactory {
    /** The stock buffer is Create's own and not part of this stand-in. */
    public SuperByteBuffer create(class_287.class_7433 data) {
        throw new UnsupportedOperationException("catnip's stock buffer is not part of the stand-in");
    }
}
