# The chips that the R-ION board is built with, and their flash sizes in bytes.
set devices {at91sam3s4 0x40000 at91sam3s8 0x80000}
