package sk.quabevan.photoframe.fs

/**
 * Has no members, state or constructor parameters.
 */
class CacheFreeSpaceCheckerDiskFreeSpaceExternalSyntheticBackport0
