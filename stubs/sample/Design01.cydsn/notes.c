/* Notes kept beside the sources, excluded from the build. */
