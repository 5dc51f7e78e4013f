package executor;

/** Frees what a task held once the task has run. */
public interface Releaser
{
	/** Releases it. */
	void release();
}
