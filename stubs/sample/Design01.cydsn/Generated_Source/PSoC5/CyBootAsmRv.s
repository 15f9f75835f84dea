; Start-up code for another tool chain.
