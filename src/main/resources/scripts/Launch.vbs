' Placeholder for the AdLauncher InDesign launch script (Windows).
' The real script reads Launch.txt and drives InDesign, which is not part of this project.
