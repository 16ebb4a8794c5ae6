/*
 * Generated mixin accessor that reads field_1565, typed class_293, from any class_287 instance
 * cast to this interface.
 */
package com.brinemex.createbetterfps.mixin;

import net.minecraft.class_287;
import net.minecraft.class_293;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_287.class)
public interface BufferBuilderAccessor {
    @Accessor("field_1565")
    class_293 getFormat();
}
