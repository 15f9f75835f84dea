/* Shared source, linked into the project from outside its folder. */
#include "shared.h"

int shared_answer(void)
{
    return 42;
}
