/* Linker script of the Cortex-M0 design. */
ENTRY(Reset)
