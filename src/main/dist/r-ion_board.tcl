# The R-ION board, with which RION_Programmer only reads the chip type: SAM-BA has named the chip on
# connecting, so the run ends here, before the script, and the flash is left alone.
exit 0
