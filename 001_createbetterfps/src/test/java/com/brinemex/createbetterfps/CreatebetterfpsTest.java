/*
 * Checks the mod with HostExample doing the host's part. It checks that fabric.mod.json loads and
 * names its mixins. It also checks that both injected paths, ShadedBlockSbbBuilder.end() and
 * SuperBufferFactory.create(...), hand back a SodiumByteBuffer built from the builder's vertices.
 */
package com.brinemex.createbetterfps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.brinemex.createbetterfps.mixin.BufferBuilderAccessor;
import com.brinemex.createbetterfps.mixin.ShadedBlockSbbBuilderMixin;
import com.brinemex.createbetterfps.mixin.SuperBufferFactoryMixin;
import com.brinemex.createbetterfps.renderer.SodiumByteBuffer;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;

import net.createmod.catnip.render.ShadedBlockSbbBuilder;

import org.junit.jupiter.api.Test;

class CreatebetterfpsTest {

    @Test
    void entrypointInitializesAndEveryListedMixinExists() throws Exception {
        // loadMod adds classes config by config, each in its client array's order, so this list
        // must match that order exactly.
        assertEquals(List.of(BufferBuilderAccessor.class, ShadedBlockSbbBuilderMixin.class, SuperBufferFactoryMixin.class),
                HostExample.loadMod());
    }

    @Test
    void endReturnsSodiumBufferWithVerticesAndShadeSwapsSoFar() throws Exception {
        IntArrayList swaps = new IntArrayList(new int[]{0, 2});
        SodiumByteBuffer buffer = assertInstanceOf(SodiumByteBuffer.class,
                HostExample.end(new ShadedBlockSbbBuilder(HostExample.blockBuilder(3), swaps)));
        // The swap list grows after end() has returned, yet the last assertion still expects {0,
        // 2}, so the buffer must not see later changes to the list it was built from.
        swaps.add(1);

        assertEquals(3, buffer.getTemplate().vertexCount());
        // blockBuilder puts vertex i at (i, i + 0.5, -i), so vertex 2 is (2, 2.5, -2).
        assertEquals(2f, buffer.getTemplate().x(2));
        assertEquals(2.5f, buffer.getTemplate().y(2));
        assertEquals(-2f, buffer.getTemplate().z(2));
        // Every vertex gets colour 0xFFFFFFFF, which as an int literal is -1.
        assertEquals(0xFFFFFFFF, buffer.getTemplate().color(1));
        assertArrayEquals(new int[]{0, 2}, buffer.getShadeSwapVertices());
    }

    @Test
    void createReturnsSodiumBufferWithoutShadeSwaps() {
        SodiumByteBuffer buffer = assertInstanceOf(SodiumByteBuffer.class,
                HostExample.create(HostExample.blockBuilder(2).method_1326()));

        assertEquals(2, buffer.getTemplate().vertexCount());
        assertEquals(1f, buffer.getTemplate().x(1));
        // The create path supplies no shade swaps, so the buffer holds the empty array of the
        // one-argument constructor.
        assertArrayEquals(new int[0], buffer.getShadeSwapVertices());
    }
}
