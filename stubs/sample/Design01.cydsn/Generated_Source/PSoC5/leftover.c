/* Left over by an earlier build; not in the export. */
