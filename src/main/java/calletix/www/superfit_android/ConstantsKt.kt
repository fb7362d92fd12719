@file:JvmName("ConstantsKt")

package calletix.www.superfit_android

/**
 * Holds Constants.sharedInstance and stays null until something assigns it.
 */
var constants: Constants? = null
