package xin.manong.weapon.base.record;

/**
 * Stand-in for the maker's weapon library record type, written from its callers.
 */
public enum RecordType {
    DATA
}
