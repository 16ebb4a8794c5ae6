// Stand-in for Create's catnip shaded block buffer builder.
package net.createmod.catnip.render;

import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.class_287;

public class ShadedBlockSbbBuilder {
    protected final class_287 bufferBuilder;
    protected final IntList shadeSwapVertices;

    public ShadedBlockSbbBuilder(class_287 bufferBuilder, IntList shadeSwapVertices) {
        this.bufferBuilder = bufferBuilder;
        this.shadeSwapVertices = shadeSwapVertices;
    }

    /** The stock buffer is Create's own and not part of this stand-in. */
    public SuperByteBuffer end() {
        throw new UnsupportedOperationException("catnip's stock buffer is not part of the stand-in");
    }
}
