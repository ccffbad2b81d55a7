// Stand-in for com.mojang.logging: com.mojang.logging.LogUtils (only the members the mod calls).
package com.mojang.logging;

public class LogUtils {
}
