# Stand-in SAM-BA 2.12's stock chip list: each chip and its flash size in bytes.
set devices {at91sam3s4 0x40000 at91sam3s8 0x80000}
