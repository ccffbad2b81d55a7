// Stand-in for Forge (ViewportEvent): only the members the mod calls. Handlers change the fog colour and distances.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ViewportEvent extends Event {

    public static class ComputeFogColor extends ViewportEvent {
        private float red, green, blue;

        public ComputeFogColor(float red, float green, float blue) { this.red = red; this.green = green; this.blue = blue; }

        public float getRed() { return red; }
        public float getGreen() { return green; }
        public float getBlue() { return blue; }
        public void setRed(float red) { this.red = red; }
        public void setGreen(float green) { this.green = green; }
        public void setBlue(float blue) { this.blue = blue; }
    }

    /**
     * Not cancelable here, so setCanceled throws; in Forge this event is cancelable and the new
     * distances apply only when it is canceled.
     */
    public static class RenderFog extends ViewportEvent {
        private float near, far;

        public RenderFog(float near, float far) { this.near = near; this.far = far; }

        public float getNearPlaneDistance() { return near; }
        public float getFarPlaneDistance() { return far; }
        public void setNearPlaneDistance(float near) { this.near = near; }
        public void setFarPlaneDistance(float far) { this.far = far; }
    }
}
