/**
 * Owner handed to a CallbackTask.
 */
interface CallbackHost {
}
