package com.brinemex.createbetterfps;

import com.brinemex.createbetterfps.mixin.ShadedBlockSbbBuilderMixin;
import com.brinemex.createbetterfps.mixin.SuperBufferFactoryMixin;
import com.brinemex.createbetterfps.renderer.SodiumByteBuffer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.createmod.catnip.render.ShadedBlockSbbBuilder;
import net.createmod.catnip.render.SuperByteBuffer;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_287;
import net.minecraft.class_293;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Does the host's part, and no more, where Fabric loading Minecraft with Create can't run: loads
 * the mod as fabric.mod.json describes it, then calls each injector as Mixin would at the head of
 * its target.
 */
public final class HostExample {

    /** Instantiates and initializes each client entrypoint; loads and returns each listed mixin. */
    static List<Class<?>> loadMod() throws Exception {
        JsonObject mod = readJson("fabric.mod.json");
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            // Each client entrypoint needs a no-argument constructor and must be a
            // ClientModInitializer, or this throws.
            ClientModInitializer initializer = (ClientModInitializer) Class.forName(entrypoint.getAsString())
                    .getDeclaredConstructor().newInstance();
            initializer.onInitializeClient();
        }
        List<Class<?>> mixins = new ArrayList<>();
        for (JsonElement configName : mod.getAsJsonArray("mixins")) {
            JsonObject config = readJson(configName.getAsString());
            for (JsonElement name : config.getAsJsonArray("client")) {
                // A mixin's class name is the config's "package", a dot, then the name from its
                // "client" array.
                mixins.add(Class.forName(config.get("package").getAsString() + "." + name.getAsString()));
            }
        }
        return mixins;
    }

    /** Runs ShadedBlockSbbBuilder.end() with the mixin applied: the injector at its head. */
    static SuperByteBuffer end(ShadedBlockSbbBuilder builder) throws ReflectiveOperationException {
        // The anonymous subclass is needed: shadow() reads the fields of getSuperclass(), which is
        // the mixin class only for an instance of a subclass.
        ShadedBlockSbbBuilderMixin mixin = new ShadedBlockSbbBuilderMixin() {
        };
        shadow(mixin, builder);
        // Cancellable, so the injector can set a return value that replaces the target's own.
        CallbackInfoReturnable<SuperByteBuffer> cir = new CallbackInfoReturnable<>("end", true);
        mixin.onEnd(cir);
        // As at a real head injection, the target's own end() runs only when the injector did not
        // cancel.
        return cir.isCancelled() ? cir.getReturnValue() : builder.end();
    }

    /** Runs SuperBufferFactory.create(...) with the mixin applied: the injector at its head. */
    static SuperByteBuffer create(class_287.class_7433 data) {
        CallbackInfoReturnable<SuperByteBuffer> cir = new CallbackInfoReturnable<>("create", true);
        new SuperBufferFactoryMixin() {
        }.onCreate(data, cir);
        return cir.getReturnValue();
    }

    /**
     * A shadow field is the target's own field: the mixin sees the target's value. Mixin merges the
     * mixin's own field initialisers into the target's constructors, after the target's assignment,
     * so a value the mixin gives a field replaces the target's.
     */
    private static void shadow(Object mixin, Object target) throws ReflectiveOperationException {
        // Every field the mixin declares must exist by the same name on the target, or
        // getDeclaredField throws NoSuchFieldException.
        for (Field field : mixin.getClass().getSuperclass().getDeclaredFields()) {
            Field targetField = target.getClass().getDeclaredField(field.getName());
            targetField.setAccessible(true);
            field.setAccessible(true);
            // A non-null mixin value stands for the mixin's initialiser and goes into the target
            // first. The next line then gives the mixin the target's value, so both hold the same
            // value.
            if (field.get(mixin) != null) targetField.set(target, field.get(mixin));
            field.set(mixin, targetField.get(target));
        }
    }

    private static JsonObject readJson(String resource) throws IOException {
        try (InputStream input = HostExample.class.getClassLoader().getResourceAsStream(resource)) {
            // getResourceAsStream gives null for a missing resource; this names the missing file.
            if (input == null) throw new IOException("Missing " + resource);
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    static class_287 blockBuilder(int vertices) {
        class_287 builder = new class_287(class_293.BLOCK);
        for (int i = 0; i < vertices; i++) {
            // Vertex i is at (i, i + 0.5, -i), white, with u = 0.25 * i and v = 0.5. For example,
            // vertex 2 is at (2, 2.5, -2) with u 0.5.
            builder.vertex(i, i + 0.5f, -i, 0xFFFFFFFF, 0.25f * i, 0.5f, 0xF000F0, 0x7F00);
        }
        return builder;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Loaded mixins: " + loadMod().stream().map(Class::getSimpleName).toList());
        print("ShadedBlockSbbBuilder.end()",
                end(new ShadedBlockSbbBuilder(blockBuilder(4), new IntArrayList(new int[]{1, 3}))));
        print("SuperBufferFactory.create()", create(blockBuilder(3).method_1326()));
    }

    private static void print(String call, SuperByteBuffer buffer) {
        // Throws ClassCastException if an injector let the original buffer through.
        SodiumByteBuffer sodium = (SodiumByteBuffer) buffer;
        System.out.println(call + " -> " + buffer.getClass().getName() + ", " + sodium.getTemplate().vertexCount()
                + " vertices, shade swaps " + Arrays.toString(sodium.getShadeSwapVertices()));
    }
}
