package com.solvovio.pasajero

// Click handler of one locality option: reports the option to the picker's callback.
internal class LocalityPickerOptionClick(
    private val onSelected: (String) -> Unit,
    private val option: String
) : () -> Unit {
    override fun invoke() {
        // Each option row needs its own instance, since the captured string is what the callback
        // receives.
        onSelected(option)
    }
}
