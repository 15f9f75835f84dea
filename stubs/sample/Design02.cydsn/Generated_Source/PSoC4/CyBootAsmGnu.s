/* GNU start-up code of the Cortex-M0. */
    .syntax unified
    .text
