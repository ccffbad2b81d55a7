// Stand-in for Forge (event bus): marks an event type (and its subclasses) as carrying a Result.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE) @Inherited
public @interface HasResult {}
