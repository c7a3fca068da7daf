// Stand-in for hdx.HdxUtil (the terminal's native power switches, not served): only the
// printer power switch this app calls; it keeps the state so a run can read it.
package hdx

object HdxUtil {
    /** 1 when the built-in printer is powered, 0 when not. */
    @JvmStatic
    @Volatile
    var printerPower: Int = 0
        private set

    /** Powers the printer on (1) or off (0). */
    @JvmStatic
    fun SetPrinterPower(on: Int) {
        printerPower = if (on != 0) 1 else 0
    }
}
