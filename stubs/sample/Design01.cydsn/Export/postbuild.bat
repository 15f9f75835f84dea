@REM Post-build step of the exported design: makes the hex file.
@echo off
