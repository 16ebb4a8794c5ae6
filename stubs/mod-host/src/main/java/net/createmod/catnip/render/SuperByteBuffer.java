// Stand-in for Create's catnip render buffer interface.
package net.createmod.catnip.render;

public interface SuperByteBuffer {
}
