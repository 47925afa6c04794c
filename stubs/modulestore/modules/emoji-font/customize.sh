# Sourced by the module installer after it unpacks the module.
ui_print "- Emoji Font Swap: the new emoji show after a reboot"
