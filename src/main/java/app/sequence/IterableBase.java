package app.sequence;

/**
 * Base of SequenceFactory; holds no members.
 */
abstract class IterableBase {
}
