/*
 * Particle state for the STARFALL and SNOWFLAKES background effects: particles in a fixed
 * width x height space that fall at their own speed and wrap back to the top at a new x. The
 * preview and the export scale this space onto their canvas and call update once per frame.
 */
package com.example.visu45.graphics

import kotlin.random.Random

class StarfallSimulation(particleCount: Int = 90) {

    /** One particle; length is its streak length and size its stroke width or radius. */
    class Particle(var x: Float, var y: Float, val length: Float, val alpha: Float, val size: Float, val fallSpeed: Float)

    var width: Int = 1080
    var height: Int = 1920

    private val random = Random(45)

    val particles: List<Particle> = List(particleCount) {
        Particle(
            x = random.nextFloat() * width,
            y = random.nextFloat() * height,
            length = 18f + random.nextFloat() * 42f,
            alpha = 0.35f + random.nextFloat() * 0.65f,
            size = 1.5f + random.nextFloat() * 3f,
            fallSpeed = 4f + random.nextFloat() * 10f
        )
    }

    /**
     * speed multiplies each particle's own fall speed (pixels per 30 fps frame) and dt is the
     * elapsed time in 30 fps frames. A particle whose streak has left the bottom starts again just
     * above the top at a new x.
     */
    fun update(speed: Float, dt: Float) {
        for (p in particles) {
            p.y += p.fallSpeed * speed * dt
            if (p.y - p.length > height) {
                p.y -= height + 2f * p.length
                p.x = random.nextFloat() * width
            }
        }
    }
}
