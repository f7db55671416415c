#ONTROL
# The boards that RION_Programmer starts SAM-BA with, and their scripts under tcl_lib.
set boards(r-ion_board) {r-ion_board\r-ion_board.tcl}
set boards(AT91SAM3S4-EK) {at91sam3s4-ek\at91sam3s4-ek.tcl}
set boards(AT91SAM3S8-EK) {at91sam3s8-ek\at91sam3s8-ek.tcl}
