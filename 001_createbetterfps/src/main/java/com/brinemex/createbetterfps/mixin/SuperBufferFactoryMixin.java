/*
 * Intercepts SuperBufferFactory.create for a class_287.class_7433 and returns a SodiumByteBuffer
 * built from an immutable template mesh, so the factory's own body never runs.
 */
package com.brinemex.createbetterfps.mixin;

import com.brinemex.createbetterfps.renderer.SodiumByteBuffer;

import net.createmod.catnip.render.MutableTemplateMesh;
import net.createmod.catnip.render.SuperBufferFactory;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.class_287;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SuperBufferFactory.class, remap = false)
public abstract class SuperBufferFactoryMixin {

    /**
     * cancellable = true is required for setReturnValue to skip the original method. With require
     * = 0, loading continues if this signature is absent.
     */
    @Inject(method = "create(Lnet/minecraft/class_287$class_7433;)Lnet/createmod/catnip/render/SuperByteBuffer;", at = @At("HEAD"), cancellable = true, require = 0)
    public void onCreate(class_287.class_7433 builder, CallbackInfoReturnable<SuperByteBuffer> cir) {
        // Unlike the shaded builder path, no shade-swap indices are passed here, so the
        // single-argument SodiumByteBuffer constructor is used.
        cir.setReturnValue(new SodiumByteBuffer(new MutableTemplateMesh(builder).toImmutable()));
    }
}
