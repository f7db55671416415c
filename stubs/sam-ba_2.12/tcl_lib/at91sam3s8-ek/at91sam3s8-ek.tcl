# Stand-in SAM-BA 2.12's stock script for the AT91SAM3S8-EK board, made for the at91sam3s8.
if {$chip ne "at91sam3s8"} {fail "AT91SAM3S8-EK does not fit the $chip"}
