/*
 * Pairs a nullable hex color string with a label resource id.
 */
package app.customgroups

data class ColorOption(@JvmField val hex: String?, @JvmField val labelRes: Int)
