/* GNU start-up code of the Cortex-M3. */
    .syntax unified
    .text
