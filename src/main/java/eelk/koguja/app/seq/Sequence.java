package eelk.koguja.app.seq;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of all sequences. A sequence is one step of work started by the user
 * (log in, create a person, run a report...): it opens its dialogs, runs its
 * database work and tells the caller how it ended.
 * Run a sequence with {@link #execSequence(Sequence)}.
 */
public abstract class Sequence {
	private static final Logger logger = LogManager.getLogger(Sequence.class);

	/**
	 * How a sequence ended.
	 */
	public enum SeqResult {
		/** The step went well and the sequence may go on (used between a base class and its subclass). */
		SeqProceeded,
		/** The sequence was carried out. */
		SeqCompleted,
		/** The user cancelled the sequence. */
		SeqCancelled,
		/** The sequence failed. */
		SeqFailed
	}

	/** The shell the sequence was started from; parent of its progress and message dialogs. */
	protected final Shell parent;

	/** Provides the parent shell of the modal dialogs the sequence opens. */
	protected final IShellProvider modalParent;

	/**
	 * @param parent the shell the sequence is started from
	 */
	public Sequence(Shell parent) {
		this.parent = parent;
		this.modalParent = new SameShellProvider(parent);
	}

	/**
	 * Carries out the sequence.
	 *
	 * @return how the sequence ended
	 */
	protected abstract SeqResult exec();

	/**
	 * Runs the given sequence.
	 *
	 * @param sequence the sequence to run
	 * @return how the sequence ended
	 */
	public static SeqResult execSequence(Sequence sequence) {
		logger.debug("Sequence started: " + sequence.getClass().getSimpleName());
		SeqResult result = sequence.exec();
		logger.debug("Sequence " + sequence.getClass().getSimpleName() + " ended: " + result);
		return result;
	}
}
