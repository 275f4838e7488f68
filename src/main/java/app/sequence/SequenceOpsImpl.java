/*
 * Public empty subclass of SequenceOps, adding no members.
 */
package app.sequence;

public abstract class SequenceOpsImpl extends SequenceOps {
}
