// Stand-in for sing-box's Android library (libbox, io.nekohasekai.libbox): the core is not here.
package io.nekohasekai.libbox;

public final class SetupOptions {
    String basePath, workingPath, tempPath;
    boolean isTVOS, fixAndroidStack;

    public void setBasePath(String value) { basePath = value; }
    public void setWorkingPath(String value) { workingPath = value; }
    public void setTempPath(String value) { tempPath = value; }
    public void setIsTVOS(boolean value) { isTVOS = value; }
    public void setFixAndroidStack(boolean value) { fixAndroidStack = value; }
}
