/*
 * Replaces ShadedBlockSbbBuilder's end() so that it returns a SodiumByteBuffer. The injection runs
 * at the head of the method and cancels it. It pulls the built data from the shadowed class_287,
 * wraps that data in an immutable template mesh and passes along the builder's shade-swap vertex
 * indices.
 */
package com.brinemex.createbetterfps.mixin;

import com.brinemex.createbetterfps.renderer.SodiumByteBuffer;

import it.unimi.dsi.fastutil.ints.IntList;

import net.createmod.catnip.render.MutableTemplateMesh;
import net.createmod.catnip.render.ShadedBlockSbbBuilder;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.class_287;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ShadedBlockSbbBuilder.class, remap = false)
public abstract class ShadedBlockSbbBuilderMixin {
    @Shadow @Final
    protected class_287 bufferBuilder;

    @Shadow @Final
    protected IntList shadeSwapVertices;

    /**
     * With require = 0, a missing end() target is not an error; the replacement is simply not
     * applied.
     */
    @Inject(method = "end()Lnet/createmod/catnip/render/SuperByteBuffer;", at = @At("HEAD"), cancellable = true, require = 0)
    public void onEnd(CallbackInfoReturnable<SuperByteBuffer> cir) {
        // Setting a return value at HEAD skips the original body, so this line alone takes the
        // builder's data.
        class_287.class_7433 data = bufferBuilder.method_1326();
        MutableTemplateMesh mesh = new MutableTemplateMesh(data);
        // toIntArray copies the shade-swap list, so later edits to that list do not reach the
        // buffer.
        cir.setReturnValue(new SodiumByteBuffer(mesh.toImmutable(), shadeSwapVertices.toIntArray()));
    }
}
