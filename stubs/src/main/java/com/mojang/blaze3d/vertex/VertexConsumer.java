// Stand-in for com.mojang.blaze3d.vertex: com.mojang.blaze3d.vertex.VertexConsumer (only the members the mod calls).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
