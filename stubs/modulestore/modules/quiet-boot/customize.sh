# Sourced by the module installer after it unpacks the module.
ui_print "- Quiet Boot: the boot sound is muted after a reboot"
