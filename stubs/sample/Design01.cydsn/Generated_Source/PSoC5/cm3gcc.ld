/* Linker script of the Cortex-M3 design. */
ENTRY(Reset)
