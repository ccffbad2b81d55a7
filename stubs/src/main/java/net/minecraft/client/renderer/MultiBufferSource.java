// Stand-in for Minecraft (buffer sources): only the members the mod calls. Every buffer drops its vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        public VertexConsumer m_6299_(RenderType type) { return VertexConsumer.NONE; }
        /** endBatch: nothing was drawn. */
        public void m_109911_() {}
    }
}
