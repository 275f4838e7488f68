package app.sequence;

/**
 * Base of SequenceOps; holds no members.
 */
abstract class SequenceBase {
}
