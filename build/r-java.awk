# A library's R.java: the symbols of its own R.txt (second file) with the values that the app's
# R.txt (first file) gives them. A symbol the app no longer has keeps 0.
FNR == NR {
  name = $2 "/" $3
  val[name] = $0
  sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", val[name])
  next
}
{
  kind = $1; type = $2; sym = $3
  v = val[type "/" sym]
  if (v == "") { v = (kind == "int[]") ? "{ }" : "0"; missing++ }
  types[type] = 1
  body[type] = body[type] "    public static " kind " " sym " = " v ";\n"
}
END {
  print "package " pkg ";\n\npublic final class R {"
  for (t in types) print "  public static final class " t " {\n" body[t] "  }"
  print "}"
  if (missing) print "r-java: " missing " symbols of " pkg " not in the app's R.txt" > "/dev/stderr"
}
