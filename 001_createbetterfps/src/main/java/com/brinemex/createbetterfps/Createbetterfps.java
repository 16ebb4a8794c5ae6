/*
 * Fabric client entry point whose initialization hook runs no code.
 */
package com.brinemex.createbetterfps;

import net.fabricmc.api.ClientModInitializer;

public class Createbetterfps implements ClientModInitializer {
    @Override
    public void onInitializeClient() {}
}
