/*
 * Declares an internal class with no members or behaviour.
 */
package at.minodor.castlauncher

internal class EpgProgramExternalSyntheticBackport0 {
}
