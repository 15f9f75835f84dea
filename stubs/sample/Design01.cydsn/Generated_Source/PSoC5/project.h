/* Generated project header. */
#include "cyfitter.h"
