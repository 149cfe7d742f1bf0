/*
 * Keeps every args object the hook receives, in call order, in one static list shared by all
 * instances and threads, and answers each call with a marker naming the entity number.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.mmc.pdm.business.ext.HandleBatchBomEcoArgs;
import kd.mmc.pdm.business.ext.IHandleBatchBomEcoExt;

/**
 * A host's extension, registered under src/test/resources/META-INF/services: it records each call.
 */
public class RecordingEcoExt implements IHandleBatchBomEcoExt {

	/**
	 * Nothing here clears it, so entries pile up across calls.
	 */
	static final List<HandleBatchBomEcoArgs> CALLS = Collections.synchronizedList(new ArrayList<>());

	@Override
	public String afterHandleBatchBOMEco(HandleBatchBomEcoArgs args) {
		CALLS.add(args);
		// Entity number X gives "[ext X]".
		return "[ext " + args.getEntityNumber() + "]";
	}
}
