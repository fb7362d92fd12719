/*
 * Receives the model's signal that the stored login is no longer accepted.
 */
package calletix.www.superfit_android

interface TimetableModelDelegate {
	fun onShouldLogOut()
}
