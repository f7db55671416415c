# Stand-in SAM-BA 2.12's stock board list: each board's script under tcl_lib.
set boards(AT91SAM3S4-EK) {at91sam3s4-ek\at91sam3s4-ek.tcl}
set boards(AT91SAM3S8-EK) {at91sam3s8-ek\at91sam3s8-ek.tcl}
