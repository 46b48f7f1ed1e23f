/*
 * Ad lifecycle stages passed to the tracking calls to pick event names.
 */
package ads.tracking

enum class AdEventType {
    LOAD, LOAD_FAILED, REQUEST, FILL, FILL_FAILED, SHOW, SHOW_FAILED, COMPLETED, CLICK, CLOSE
}
