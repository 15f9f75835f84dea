#ifndef SHARED_H
#define SHARED_H
int shared_answer(void);
#endif
