/* Plain stand-in for Minecraft's Transformation (a display entity's transform): it keeps the parts it is made of. */
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
}
