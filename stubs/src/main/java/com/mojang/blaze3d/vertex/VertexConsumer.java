// Stand-in for Minecraft (blaze3d vertex consumer): only the members the mod calls. Draws nothing.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer m_252986_(PoseStack.Pose matrix, float x, float y, float z);
    VertexConsumer m_85950_(float r, float g, float b, float a);
    VertexConsumer m_5601_(float nx, float ny, float nz);
    void m_5752_();

    /** A consumer that drops every vertex. */
    VertexConsumer NONE = new VertexConsumer() {
        public VertexConsumer m_252986_(PoseStack.Pose matrix, float x, float y, float z) { return this; }
        public VertexConsumer m_85950_(float r, float g, float b, float a) { return this; }
        public VertexConsumer m_5601_(float nx, float ny, float nz) { return this; }
        public void m_5752_() {}
    };
}
