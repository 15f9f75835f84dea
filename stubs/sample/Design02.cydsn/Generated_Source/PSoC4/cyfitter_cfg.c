/* Generated fitter configuration. */
void cyfitter_cfg(void)
{
}
