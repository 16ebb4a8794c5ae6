package com.brinemex.createbetterfps.renderer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;

/**
 * The mod's own buffer: a catnip {@link SuperByteBuffer} over a template mesh and the indices of
 * the vertices whose shading is swapped. Both are kept as given.
 */
public class SodiumByteBuffer implements SuperByteBuffer {
    private final TemplateMesh template;
    private final int[] shadeSwapVertices;

    /**
     * With no shade swaps the array is empty, not null, so getShadeSwapVertices never returns null
     * for a buffer made here.
     */
    public SodiumByteBuffer(TemplateMesh template) {
        this(template, new int[0]);
    }

    public SodiumByteBuffer(TemplateMesh template, int[] shadeSwapVertices) {
        this.template = template;
        this.shadeSwapVertices = shadeSwapVertices;
    }

    public TemplateMesh getTemplate() {
        return template;
    }

    /**
     * This is the stored array itself, so whoever changes it changes this buffer.
     */
    public int[] getShadeSwapVertices() {
        return shadeSwapVertices;
    }
}
