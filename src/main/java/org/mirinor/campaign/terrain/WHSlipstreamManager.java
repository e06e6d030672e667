package org.mirinor.campaign.terrain;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.impl.campaign.velfield.SlipstreamManager;

import org.apache.log4j.Logger;
import org.mirinor.util.WHSectorHelper;

/**
 * Shim script standing in for the vanilla slipstream manager.
 * When slipstreams are disabled: clears remaining slipstream terrain once, then stays idle.
 * When slipstreams are enabled: this script marks itself done.
 */
public class WHSlipstreamManager extends SlipstreamManager implements EveryFrameScript {

	private static final Logger log = Global.getLogger(WHSlipstreamManager.class);

	/**
	 * Transient, so after a load the setting check runs again on the first advance.
	 */
	private transient boolean initDone = false;
	private transient boolean removeSelf = false;

	/**
	 * Does not call super, so none of the parent manager's per-frame behaviour runs.
	 */
	@Override
	public void advance(float amount) {
		if (!initDone) {
			initDone = true;

			boolean disabled = WHSectorHelper.isSlipstreamsDisabled();

			if (disabled) {
				// Defensive: in case terrain(s) still exist (e.g., loaded save).
				int cleared = WHSlipstreamController.removeAllSlipstreamTerrains();
				if (cleared > 0) log.info("WHSlipstreamManager (shim): cleared " + cleared + " slipstream terrain(s).");
				// keep shim alive
			} else {
				// Enabled: leave no trace of the shim.
				removeSelf = true;
				log.info("WHSlipstreamManager (shim): enabled \u2192 removing shim.");
			}
		}

		if (removeSelf) return;

		// Intentionally do nothing when disabled.
	}

	@Override
	public boolean isDone() {
		return removeSelf;
	}

	@Override
	public boolean runWhilePaused() {
		return false;
	}
}
