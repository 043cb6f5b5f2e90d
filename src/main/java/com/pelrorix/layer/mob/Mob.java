package com.pelrorix.layer.mob;

import com.pelrorix.layer.lob.Lob;

/**
 * A lob that moves: it is fetched again at every poll and matched by its id.
 */
public abstract class Mob extends Lob {
}
