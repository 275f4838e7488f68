package range;

/**
 * Base of RangesKt; holds no members.
 */
abstract class RangeBase {
}
