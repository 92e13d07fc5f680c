// Stand-in for Flutter's FlutterJNI: keeps the display metrics the engine was last given.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public int displayId = -1;
    public float displayWidth;
    public float displayHeight;
    public float displayDensity;

    public void updateDisplayMetrics(int displayId, float width, float height, float density) {
        this.displayId = displayId;
        this.displayWidth = width;
        this.displayHeight = height;
        this.displayDensity = density;
    }
}
