#include "project.h"
#include "shared.h"

int main(void)
{
    for (;;) {
    }
    return shared_answer();
}
